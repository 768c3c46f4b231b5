/*
 * Holds either a task's value or its Throwable; each constructor sets one field and leaves the
 * other null, so callers check hasError or hasResult first.
 */
package com.quarato.signup;

public class AsyncTaskResult<T> {
    private T mResult;
    private Throwable mError;

    public AsyncTaskResult(T result){
        mResult = result;
    }

    public AsyncTaskResult(Throwable error){
        mError = error;
    }

    public boolean hasError(){
        return mError != null;
    }

    public boolean hasResult(){
        return mResult != null;
    }

    public T getResult(){
        return mResult;
    }

    public Throwable getError(){
        return mError;
    }
}
