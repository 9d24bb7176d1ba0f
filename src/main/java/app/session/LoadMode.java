package app.session;

public enum LoadMode
{
	/** Load from file only. */
	LoadFromCache,

	/** Load from file and update, if file modified is older than on server. */
	LoadFromCacheAndUpdateIfNeeded,

	/** Download. */
	Download,
}
