// Stand-in for Flutter's reply to a method call: it keeps what it was answered.
package unnamed;

public final class ReplyResult implements MethodResult {
    public boolean answered;
    public boolean notImplemented;
    public Object value;

    @Override
    public void success(Object value) {
        this.value = value;
        answered = true;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        answered = true;
    }
}
