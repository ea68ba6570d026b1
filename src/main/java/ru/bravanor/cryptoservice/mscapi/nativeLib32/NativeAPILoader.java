package ru.bravanor.cryptoservice.mscapi.nativeLib32;

import ru.bravanor.cryptoservice.AbstractNativeAPILoader;

/**
 * Loads the 32-bit MS CAPI wrapper library, which lies beside this class.
 */
public class NativeAPILoader extends AbstractNativeAPILoader {
}
