// Stand-in for the Fetch2 download library (not served here): a part of a download. This
// replacement downloads each file in one piece and reports no blocks.
package com.tonyodev.fetch2core

interface DownloadBlock
