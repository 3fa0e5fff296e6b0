// Stand-in for the host platform: told before the F7 lookup of a reference field opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
