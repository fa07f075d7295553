// Stand-in for the INFOnline measurement SDK's de.infonline.lib.IOLSessionPrivacySetting, with only the setting
// the reader uses.
package de.infonline.lib;

public enum IOLSessionPrivacySetting {
    ACK
}
