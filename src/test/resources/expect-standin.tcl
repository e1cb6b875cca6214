# Stand-in expect and send: print each recorded string as hex bytes.
proc expect {flag s} { puts "expect $flag [binary encode hex [encoding convertto iso8859-1 $s]]" }
proc send {flag s} { puts "send $flag [binary encode hex [encoding convertto iso8859-1 $s]]" }
set f [open [lindex $argv 0]]
fconfigure $f -translation binary
eval [read $f]
