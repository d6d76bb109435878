package com.google.android.gms.internal.aicore;

import java.util.List;

/** What one request asks of the model: its messages and the longest reply, in tokens. */
abstract class LlmRequestOptions {
    abstract List getMessages();

    abstract int getTargetReplyLengthMax();
}
