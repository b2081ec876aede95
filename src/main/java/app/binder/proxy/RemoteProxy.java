/*
 * Client-side base for a binder interface: subclasses get a token-stamped request from
 * newRequestParcel, write their arguments, then call transact and read the returned reply.
 */
package app.binder.proxy;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 代理远程服务的类，封装了传出数据、传入数据和接口描述符
 */
public class RemoteProxy implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    /**
     * Recycles data in every case, so the request belongs to this call. The caller owns the
     * returned reply and must recycle it. Flags 0 make the call wait for the reply.
     */
    protected final Parcel transact(int code, Parcel data) throws RemoteException {
        Parcel result = Parcel.obtain();
        try {
            binder.transact(code, data, result, 0);
            result.readException();

        } catch (RemoteException | RuntimeException e) {
            result.recycle();
            throw e;
        } finally {
            data.recycle();
        }

        return result;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    protected final Parcel newRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

}
