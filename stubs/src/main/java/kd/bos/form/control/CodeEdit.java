// Stand-in for the host platform: a code/text editor control; the text set is shown (printed by the view).
package kd.bos.form.control;

import kd.bos.form.FormView;

public class CodeEdit extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
        ((FormView) view).print(key + " shows:\n" + text);
    }

    public String getText() {
        return text;
    }
}
