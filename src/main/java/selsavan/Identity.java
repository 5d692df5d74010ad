/*
 * Holds a user's name, password characters, scope and index; toString returns the name.
 */
package selsavan;

class Identity{
	String name;
	char[] password;
	int scope;
	int index;
	
	Identity(){
		name=null;
		password=null;
		scope=0;
		index=-1;
	}

	Identity(int s){
		name=null;
		password=null;
		scope=s;
		index=-1;
	}

	public String toString(){
		return name;
	}

}
