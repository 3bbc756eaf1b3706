#!/bin/sh
# Stand-in driver executable of a library pack (not a real printer driver): passes the page raster through.
exec cat
