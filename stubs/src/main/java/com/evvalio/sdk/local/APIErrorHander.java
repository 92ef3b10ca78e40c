// Stand-in for the platform: turns an API error into the exception that a web call throws.
package com.evvalio.sdk.local;

import com.evvalio.exception.AWSAPIException;
import com.evvalio.exception.AWSException;

public class APIErrorHander {

    public static AWSException causeThrowable(AWSAPIException e) {
        return new AWSException(e.getMessage(), e);
    }
}
