// Stand-in for the INFOnline measurement SDK's de.infonline.lib.IOLSessionType, with only the session type the reader uses.
package de.infonline.lib;

public enum IOLSessionType {
    SZM
}
