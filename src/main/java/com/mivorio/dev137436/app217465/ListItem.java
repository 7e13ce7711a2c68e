package com.mivorio.dev137436.app217465;

// Element type of an ItemList.
public interface ListItem {
}
