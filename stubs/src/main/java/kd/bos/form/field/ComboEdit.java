// Stand-in for the host platform: a drop-down field; the items it offers are shown (printed by the view).
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.FormView;
import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    public void setComboItems(List<ComboItem> items) {
        ((FormView) view).print(key + " offers " + (items == null ? "nothing" : items));
    }
}
