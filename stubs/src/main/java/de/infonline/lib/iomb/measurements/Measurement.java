// Stand-in for the INFOnline IOMB SDK's de.infonline.lib.iomb.measurements.Measurement: a running measurement.
// The reader only keeps a reference to one, so it has no members here.
package de.infonline.lib.iomb.measurements;

public interface Measurement {
}
