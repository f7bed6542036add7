/*
 * Stand-in for the uni-app host's module base class, which no registry serves. The host creates
 * each module and sets mUniSDKInstance to the page it runs in before JS calls the module.
 */
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {

    /** The page instance the host binds this module to. */
    public UniSDKInstance mUniSDKInstance;
}
