package music;

public enum Interval {
	I, II_bemol, II, II_sustenido, III_bemol, III, III_sustenido, IV_bemol, IV, IV_sustenido, V_bemol, V, V_sustenido, VI_bemol, VI, VI_sustenido, VII_bemol, VII, VII_sustenido, VIII_bemol, VIII, VIII_sustenido, IX_bemol, IX, IX_sustenido, XI_bemol, XI, XI_sustenido, XIII_bemol, XIII, XIII_sustenido
}
