/*
 * Three callbacks, each passed the model whose load started, finished or was cancelled.
 */
package com.pelnenix.bearing.client.global.model.list;

/**
 * Listener of an IModel's loads, such as the adapter showing the model.
 */
public interface IModelDelegate {

    void modelDidStartLoad(IModel model);

    void modelDidFinishLoad(IModel model);

    void modelDidCancelLoad(IModel model);
}
