package com.mivorio.dev137436.app217465;

// Type of the callback a PopupDisplay holds.
public interface PopupCallback {
}
