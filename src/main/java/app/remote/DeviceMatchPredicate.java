package app.remote;

import java.util.function.Predicate;

public final class DeviceMatchPredicate implements Predicate {

    public final int kind;
    public final String expected;

    public DeviceMatchPredicate(String code, int kind) {
        this.kind = kind;
        this.expected = code;
    }

    @Override
    public boolean test(Object value) {
        DeviceEntry entry = (DeviceEntry)value;
        // Every kind compares expected with the entry's code, so kind never changes the result. A
        // null code gives false, and a null expected throws.
        switch (this.kind) {
            case 3: {
                return this.expected.equals(entry.code);
            }
            case 2: {
                return this.expected.equals(entry.code);
            }
            case 1: {
                return this.expected.equals(entry.code);
            }
            default: {
                return this.expected.equals(entry.code);
            }
        }
    }
}
