package com.vk.id;

public final class R {
  private R() {
  }

  public static final class style {
    public static int VKID_Light_Transparent = 2131689788;

    private style() {
    }
  }
}
