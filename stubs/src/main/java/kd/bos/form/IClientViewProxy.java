// Stand-in for the host platform: actions the server sends to the form's client (the view prints them).
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void removeAction(String action);
}
