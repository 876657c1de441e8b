/*
 * Observable value built on ua.a_2 through ObservableValue, whose setValue and postValue overrides
 * only delegate to the superclass. Builder creates an instance with the no-argument constructor
 * and copies its allowNull flag into the inherited isAllowNullValue field. That flag defaults to
 * false.
 */
package app.data;

/** 公开 {@link ua.a_2#setValue(Object)} 和 {@link ua.a_2#postValue(Object)} 的 {@link ObservableValue}。 */
public class MutableValue<T> extends ObservableValue<T> {

    public MutableValue(T value) {
        super(value);
    }

    public MutableValue() {
    }

    /** 建造 MutableValue 的建造类。默认不允许设置空值 */
    public static class Builder<T> {
        public boolean allowNull = false;

        /** 建造一个新的 MutableValue */
        public MutableValue<T> build() {
            MutableValue<T> value = new MutableValue<>();
            // The flag is written directly on the new instance, so the built value carries the
            // Builder's setting at the moment build is called.
            value.isAllowNullValue = allowNull;
            return value;
        }

        /** 设置 {@link ua.a_2#isAllowNullValue} */
        @SuppressWarnings("UnusedReturnValue")
        public Builder<T> setAllowNull(boolean allowNull) {
            this.allowNull = allowNull;
            return this;
        }
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }

    @Override
    public void postValue(T value) {
        super.postValue(value);
    }
}
