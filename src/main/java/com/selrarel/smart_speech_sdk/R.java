package com.selrarel.smart_speech_sdk;

public final class R {

  public R() {
    super();
  }
}
