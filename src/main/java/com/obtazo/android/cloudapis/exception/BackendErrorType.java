package com.obtazo.android.cloudapis.exception;

/**
 * It represents the type of the Backend exception.
 */
public enum BackendErrorType
{
    // No Network or network error.
    Network,
    
    // Backend error reported by the server
    Backend,
    
    // Others
    Unexpected
}
