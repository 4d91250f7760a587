/* Stand-in for the ACT client's libnative.so, which ActAPI loads before libactclient.so.
 * The Java code calls nothing in it, so it is empty. */
