/*
 * Decides from the USB and wireless debugging settings and the default USB functions whether setup
 * may proceed. It returns the first rule that fails, and unreadable values count as check
 * failures.
 */
package app.eltabex.seekerquiet;

final class GameDebuggingPolicy {
    enum Result {
        READY,
        DEBUGGING_REQUIRED,
        DEBUGGING_CHECK_FAILED,
        USB_CONFIGURATION_REQUIRED,
        USB_CONFIGURATION_CHECK_FAILED
    }

    private GameDebuggingPolicy() { }

    /**
     * Only exactly "0" or "1" parse. Anything else, including null, gives null, which check treats
     * as unknown.
     */
    static Integer parseEnabledSetting(String value) {
        if ("0".equals(value)) return 0;
        if ("1".equals(value)) return 1;
        return null;
    }

    static Result check(Integer usbEnabled, Integer wifiEnabled, Long defaultUsbFunctions) {
        if (!known(usbEnabled) || !known(wifiEnabled)) {
            return Result.DEBUGGING_CHECK_FAILED;
        }
        if (usbEnabled == 0 && wifiEnabled == 0) {
            return Result.DEBUGGING_REQUIRED;
        }
        // Default USB functions matter only with USB debugging on. For example, usb=1, wifi=0,
        // functions=4 gives USB_CONFIGURATION_REQUIRED, while usb=0, wifi=1 gives READY whatever
        // the functions value.
        if (usbEnabled == 1) {
            if (defaultUsbFunctions == null) return Result.USB_CONFIGURATION_CHECK_FAILED;
            if (defaultUsbFunctions != 0L) return Result.USB_CONFIGURATION_REQUIRED;
        }
        return Result.READY;
    }

    private static boolean known(Integer value) {
        return value != null && (value == 0 || value == 1);
    }
}
