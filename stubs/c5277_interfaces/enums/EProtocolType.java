// Stand-in for the maker's library c5277_interfaces, which can't be had: the protocols Main chooses from.
package c5277_interfaces.enums;

public enum EProtocolType {
    TCP, UDP, UDPm2
}
