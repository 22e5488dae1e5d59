package vpn

typealias SplitTunnelMode = settings.SplitTunnelMode
