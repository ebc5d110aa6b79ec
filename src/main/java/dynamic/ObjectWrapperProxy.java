package dynamic;

import android.os.IBinder;

/**
 * Stands for an ObjectWrapper behind a binder of another process.
 */
public class ObjectWrapperProxy implements ObjectWrapper {

    private final IBinder remote;

    public ObjectWrapperProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
