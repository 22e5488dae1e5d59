package state

typealias SplitTunnelMode = settings.SplitTunnelMode
