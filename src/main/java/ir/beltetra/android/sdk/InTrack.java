package ir.beltetra.android.sdk;

import sdk.main.core.CoreProxy;

/**
 * The SDK's public entry point for apps: the static calls of CoreProxy under this name.
 */
public class InTrack extends CoreProxy {
}
