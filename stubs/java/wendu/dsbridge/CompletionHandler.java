// Stand-in for DSBridge's CompletionHandler (the library is not served): the callback that an
// asynchronous JavaScript API method uses to answer the page. com.smart.custom.DWebViewForX5 hands it in.
package wendu.dsbridge;

public interface CompletionHandler<T> {
    /** Answers the page with a value and ends the call. */
    void complete(T retValue);

    /** Ends the call with no value. */
    void complete();
}
