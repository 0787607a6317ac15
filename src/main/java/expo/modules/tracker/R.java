package expo.modules.tracker;

public final class R {
  private R() {}
}
