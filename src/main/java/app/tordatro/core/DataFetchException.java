/*
 * Carries one of the ErrorType values and an optional detail text, and turns them into a
 * user-facing message when getLocalizedMessage is called. The strings come from the resources of
 * the context held by the DataFetcher singleton, so that singleton must be set up before any
 * message is read.
 */
package app.tordatro.core;

import android.content.Context;

import de.dorsatro.tordatro.R;

public class DataFetchException extends Exception {

	public final ErrorType errorType;
	/**
	 * Stays empty unless the second constructor is used; only UnableToParseData, UnableToWriteFile
	 * and UnknownError append it, as "<message> - <detail>". A null passed as detail makes those
	 * three cases throw NullPointerException at length().
	 */
	private String detail = "";

	public DataFetchException (ErrorType errorType) {
		this.errorType = errorType;
	}
	
	public DataFetchException (ErrorType errorType, String detail) {
		this.errorType = errorType;
		this.detail = detail;
	}

	@Override
	public String getLocalizedMessage() {
		Context ctx = DataFetcher.getInstance().context;
		
		switch(errorType) {
		case InvalidLoginData:
			return ctx.getString(R.string.exError_InvalidLoginData);
		case InvalidResponse:
			return ctx.getString(R.string.exError_InvalidResponse);
		case NoInternetConnection:
			return ctx.getString(R.string.exError_NoInternetConnection);
		case UnableToParseData:
			if(detail.length() > 0) {
				return ctx.getString(R.string.exError_UnableToParseData) + " - "+detail;
			} else {
				return ctx.getString(R.string.exError_UnableToParseData);
			}
		case UnableToWriteFile:
			if(detail.length() > 0) {
				return ctx.getString(R.string.exError_UnableToWriteFile) + " - "+detail;
			} else {
				return ctx.getString(R.string.exError_UnableToWriteFile);
			}
		case UnknownError:
			if(detail.length() > 0) {
				return ctx.getString(R.string.exError_UnknownError) + " - "+detail;
			} else {
				return ctx.getString(R.string.exError_UnknownError);
			}
		case ServerUnavailable:
			return ctx.getString(R.string.exError_ServerUnavailable);
		case NoSpaceLeftOnDevice:
			return ctx.getString(R.string.exError_NoSpaceLeftOnDevice);
		case PasswordChangeRequired:
			return ctx.getString(R.string.exError_PasswordChangeRequired);
		}
		// Each of the nine current constants has a case that returns, and a null errorType throws
		// before the switch, so only a constant added without a case reaches this line.
		return "Unexpectedly unbelievably unknown and unwanted error.";
	}

	public static enum ErrorType {
		InvalidLoginData,
		InvalidResponse,
		NoInternetConnection,
		UnknownError,
		UnableToParseData, 
		UnableToWriteFile, 
		ServerUnavailable,
		NoSpaceLeftOnDevice,
		PasswordChangeRequired,
	}
}
