/*
 * Holds application constants. One is the external storage root path, read when the StoragePaths
 * interface is initialised. The other is a deprecated text constant that StringDecoder.decode
 * produces when Strings is loaded.
 */
package com.valnelin;

import android.os.Environment;

import com.valnelin.codec.StringDecoder;

public final class Strings {

    public interface StoragePaths {
        final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Deprecated
    public static final String encodedText = StringDecoder.decode("STkIPjkpPT4BY1sw`FsoQyk2LDIATTUFPTEOP/EQNDEMRTkBP1cKP/EQQTErR0QVViMlYFkhalM3a/cI`DsiVCUtbEUvNR8yaEgRT0UHbln3RkkB`/r0QTgMSxs0ckYiLGg`VkYRT/sAJ/33LFnxUUEM`lotdGACR/X1MEgk`UXwdTU1Y/s2RCIKQSIxX1QjTFoR`/khPxr3dCESQFwvUFYVbTY1`icoa/gjayUwSB7vSxsU`WANdEnqdSf0QGE2`CcOX0UIa/T2S0Y/dSjq`D7y`FU3TTUyLFj2a1MKaTITMFoGJ/owaCYW`2MBUFkLYFQULTkQRjo4RGU/UmMkbUgQPkYR`jswMkAsJ10MbFouPmEoT2ADMEUYcEXyNWUTbFoMQjEoNDnuRSQHdEAMT/EFbFQWSVTwbFDuQFMUQT8YLmETQFQybEPySjYpK/wjRFn3RiUFdlgOR2bwLGoHUUjxNUAVXygxQyMhTj/yX14EQTkWax80LT4k`FI4S0MOQkEIQDEQPTH<");

}
