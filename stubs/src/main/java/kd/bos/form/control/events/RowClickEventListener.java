// Stand-in for the host platform: listener of entry row clicks; the view sets an entry's current row when rows are
// selected, so no callback is needed here.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
