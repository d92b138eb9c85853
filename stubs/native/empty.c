/* Stand-in for the analytics SDK's native library: TDMManager loads "TDataMaster" by name and
 * catches only Exception, so an empty library that loads is all that is needed here. */
