package ru.bravanor.cryptoservice.mscapi.nativeLib64;

import ru.bravanor.cryptoservice.AbstractNativeAPILoader;

/**
 * Loads the 64-bit MS CAPI wrapper library, which lies beside this class.
 */
public class NativeAPILoader extends AbstractNativeAPILoader {
}
