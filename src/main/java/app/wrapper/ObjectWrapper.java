/*
 * Declares a binder interface for a wrapped object, with an abstract stub registered under a fixed
 * descriptor. asInterface returns null for a null binder, the local object when the binder lives
 * in this process, and otherwise a proxy over it.
 */
package app.wrapper;

import android.os.IBinder;
import android.os.IInterface;

import g1.BaseBinderStub;

public interface ObjectWrapper extends IInterface {
    abstract class ObjectWrapperStub extends BaseBinderStub implements ObjectWrapper {

        public ObjectWrapperStub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static ObjectWrapper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (iInterface instanceof ObjectWrapper) {
                return (ObjectWrapper) iInterface;
            }
            return new ObjectWrapperProxy(obj);
        }
    }
}
