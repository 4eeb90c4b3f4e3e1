/*
 * Wraps a task's outcome as an optional value plus a Status, and turns a Status into a localized
 * message for the user. The value and no-argument constructors both mark the result Successful,
 * while the Status constructor leaves the value null.
 */
package pt.pelnonex.move_me3.manager.communication;

import android.content.Context;

import pt.pelnonex.move_me3.R;

public class CommunicationResult<T> {

    public enum Status {
        InternetConnectionNotFound,
        InternetConnectionInterrupted,
        TimeoutException,
        IOException,
        JSONException,
        XmlPullParserException,
        Exception,
        NoResults,
        Successful,
        Forbidden,
    }
    private T value;
    private Status status;

    public CommunicationResult(T value) {
        this.value = value;
        this.status = Status.Successful;
    }

    public CommunicationResult() {
        this.status = Status.Successful;
    }

    public CommunicationResult(Status status) {
        if(this.status == Status.Successful)
            throw new RuntimeException("A task with no value cannot be successful");
        this.status = status;
    }

    public T getValue() {
        return value;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Only five statuses have their own message string, and a timeout is reported with the
     * server-busy text; every other status, Successful included, falls through to the general
     * error text.
     */
    public String getStatusUserMessage(Context context) {
        String msg;
        switch (this.getStatus()) {
            case InternetConnectionNotFound:
                msg = context.getString(R.string.noInternetConnectionFoundError);
                break;
            case InternetConnectionInterrupted:
                msg = context.getString(R.string.InternetConnectionInterrupted);
                break;
            case TimeoutException:
                msg = context.getString(R.string.serverBusy);
                break;
            case NoResults:
                msg = context.getString(R.string.noResultsFoundError);
                break;
            case IOException:
                msg = context.getString(R.string.errorIOException);
                break;
            default:
                msg = context.getString(R.string.generalError);
                break;
        }
        return msg;
    }
}
