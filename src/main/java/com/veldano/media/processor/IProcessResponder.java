package com.veldano.media.processor;

/**
 * For calling back into method calls after processing completes.
 */
public interface IProcessResponder {

    /**
     * Receive the result.
     * @param result - object
     */
    void onResult(Object result);

    /**
     * Receive a fault.
     * @param fault - object
     */
    void onFault(Object fault);

}
