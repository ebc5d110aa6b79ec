/*
 * Resolves an IBinder into an ObjectWrapper: a binder that holds a local ObjectWrapper for the
 * interface descriptor is returned as that object, and any other non-null binder is wrapped in an
 * ObjectWrapperProxy.
 */
package dynamic;

import android.os.IBinder;
import android.os.IInterface;

import common.BinderStub;

public interface ObjectWrapper extends IInterface {

    abstract class ObjectWrapperStub extends BinderStub implements ObjectWrapper {
        public ObjectWrapperStub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        /**
         * Cast an IBinder object into an ObjectWrapper interface,
         * generating a proxy if needed.
         */
        public static ObjectWrapper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (iInterface instanceof ObjectWrapper) {
                return (ObjectWrapper) iInterface;
            }
            // A new proxy is made on every call here; no instance is cached or reused.
            return new ObjectWrapperProxy(obj);
        }

    }

}
