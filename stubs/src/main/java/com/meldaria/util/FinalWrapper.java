// Stand-in for the ERP platform's mutable holder, used to get values out of anonymous classes.
package com.meldaria.util;

public class FinalWrapper<T> {

    private T wrapperReference;

    public FinalWrapper() {
    }

    public FinalWrapper(T value) {
        this.wrapperReference = value;
    }

    public T getWrapperReference() {
        return wrapperReference;
    }

    public void setWrapperReference(T value) {
        this.wrapperReference = value;
    }
}
