// Stand-in for the INFOnline measurement SDK's de.infonline.lib.IOLDeviceOrientationEvent: a change of the
// device orientation.
package de.infonline.lib;

public class IOLDeviceOrientationEvent extends IOLEvent {
    public enum IOLDeviceOrientationEventType {
        Changed
    }

    public IOLDeviceOrientationEvent(IOLDeviceOrientationEventType type) {
        super("deviceOrientation " + type);
    }
}
