/*
 * Three connection states: desconectado, conectado and modo_offline.
 */
package enums;

public enum ConnectionState {
	desconectado, conectado, modo_offline
}
