/*
 * Carries a failure category from ErrorType plus optional detail text, and turns them into a
 * message for the user. getTypeMessage maps most types to localized strings from the application
 * context, and getFullMessage appends the detail after ' - ' when it is not empty. The request
 * classes throw it from parsing and network code, and GetEventDownloadRequest reads type to decide
 * on a relog.
 */
package app.tordatro.core;

import android.content.Context;

import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.R;

public class TordaTroException extends Exception{


	public enum ErrorType {
		InvalidLoginData,
		InvalidActorType,
		InvalidResponse,
		NewAddressInputRequired,
		Unrecoverable,
		UnknownError,
		TooManyRelogs,
		UnableToParseData,
		UnableToWriteFile,
		NoInternetConnection,
		RequirePasswordChange,
		ReenterPassword,
		ServerUnreachable,
		NoSpaceLeftOnDevice,
		UnexpectedEndOfStream
	}

    /**
     * A cached copy of ErrorType.values(), which builds a new array on each call.
     */
    public final static ErrorType[] VALUES = ErrorType.values();

	public final ErrorType type;
	/**
	 * Defaults to empty, so an exception built with only a type gets no suffix in getFullMessage.
	 */
	public String detail = "";

	public TordaTroException(ErrorType type, String detail) {
		// No message is passed to Exception, so getMessage() returns null and the text comes from
		// getFullMessage instead.
		super();
		this.type = type;
		this.detail = detail;
	}

	public TordaTroException(ErrorType type) {
		super();
		this.type = type;
	}

    public String getFullMessage() {
		String message = getTypeMessage();
		if (detail.length() > 0) {
			message += " - " + detail;
		}
		return message;
	}

	public String getTypeMessage() {
		Context ctx = TordaTroApplication.getAppContext();
		switch (type) {
			case InvalidActorType:
				return "Invalid Actor Type";
			case InvalidLoginData:
				return ctx.getString(R.string.error_login_manual_invalid);
			case InvalidResponse:
				return ctx.getString(R.string.error_response_invalid);
			case NewAddressInputRequired:
				return ctx.getString(R.string.error_new_address_input_required);
			case NoInternetConnection:
				return ctx.getString(R.string.error_no_internet_connection);
			case UnknownError:
				return ctx.getString(R.string.error_unknown);
			case UnableToWriteFile:
				return ctx.getString(R.string.error_unable_to_write_file);
            case UnableToParseData:
                return ctx.getString(R.string.error_unable_to_parse_data);
			case RequirePasswordChange:
                return ctx.getString(R.string.error_require_password_change);
            case ReenterPassword:
                return ctx.getString(app.session.ResourceChecks.usesIdentityServer() ? R.string.error_reenter_password_idServer : R.string.error_reenter_password);
			case UnexpectedEndOfStream:
				return ctx.getString(R.string.error_unexpected_end_of_stream);
			case ServerUnreachable:
				return ctx.getString(R.string.error_server_unreachable);
			case NoSpaceLeftOnDevice:
				return ctx.getString(R.string.error_no_space);
			// Unrecoverable and TooManyRelogs have no case of their own and end up here.
			default:
				return "Unexpectedly Unbelievably Unknown And Unwanted Error.";
		}
	}

}
