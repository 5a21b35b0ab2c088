package com.taldelor.api360;

/** Result of a request: 0 on success, an error code otherwise. */
public interface Callback {
    void onResult(int code);
}
