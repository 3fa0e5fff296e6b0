// Stand-in for the host platform: base of bill form plug-ins (the form plug-in plumbing).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
