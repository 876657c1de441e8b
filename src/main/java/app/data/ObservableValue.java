package app.data;

/**
 * 基于 {@link ua.a_2} 的可观察值。
 */
public class ObservableValue<T> extends ua.a_2<T> {

    /**
     * Starts with no initial value. The other constructor supplies one.
     */
    public ObservableValue() {
        super();
    }

    /**
     * @param defaultValue 初始值
     */
    public ObservableValue(T defaultValue) {
        super(defaultValue);
    }
}
