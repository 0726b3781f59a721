package hr.ellelix.mbotanicar.database;

/**
 * One picture type in spinner_Res: the spinner shows the name, value is the type's key.
 */
public class MyData {
	public String name;
	public int value;

	public MyData(String name, int value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return name;
	}
}
