// Stand-in for the host platform: base of base-data form plug-ins (the bill plug-in plumbing).
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
