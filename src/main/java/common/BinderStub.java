package common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * A local binder that is its own interface, attached under the descriptor it is given.
 */
public class BinderStub extends Binder implements IInterface {

    public BinderStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
