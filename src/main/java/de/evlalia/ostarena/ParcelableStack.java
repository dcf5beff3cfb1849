/*
 * A Stack that can be written to and rebuilt from an Android Parcel. writeToParcel stores the
 * elements from bottom to top as one array. The private Parcel constructor, reached through
 * CREATOR, pushes them back in the same order, so the former top ends up on top again.
 */
package de.evlalia.ostarena;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Stack;

public class ParcelableStack<T> extends Stack<T> implements Parcelable {
    public ParcelableStack(){
        super();
    }

    public static final Parcelable.Creator<ParcelableStack> CREATOR = new Parcelable.Creator<ParcelableStack>() {
        @SuppressWarnings("unchecked")
        @Override
        public ParcelableStack createFromParcel(Parcel in) {
            return new ParcelableStack(in);
        }

        @Override
        public ParcelableStack[] newArray(int size) {
            return new ParcelableStack[size];
        }
    };

    private ParcelableStack(Parcel in) {
        super();
        try {
            // Elements are resolved with the app's class loader.
            T[] array = (T[]) in.readArray(ParcelableStack.class.getClassLoader());
            if(array != null){
                for(T a: array){
                    push(a);
                }
            }
        }catch(ClassCastException e){

        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Index 0 is the bottom of the stack; each element must be a type that Parcel.writeArray
        // can write.
        Object[] a = new Object[this.size()];
        for(int i = 0; i < this.size(); i++){
            a[i] = this.get(i);
        }
        dest.writeArray(a);
    }
}
