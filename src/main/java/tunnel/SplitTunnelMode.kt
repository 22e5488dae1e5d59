package tunnel

typealias SplitTunnelMode = settings.SplitTunnelMode
