package com.fenvinex.media;

public final class R {
  private R() {}
}
