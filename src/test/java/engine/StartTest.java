package engine;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
	@Test
	public void loadsShowsSplashThenTitle() throws Exception {
		Game.waitFor("splash (state 0, argument 0)", () -> Game.stage() == 0 && Game.argument() == 0);
		assertNotNull("initGame loaded /item.bin", Game.call(Game.type("DataCache"), "getItem", 1));
		assertNotNull("initGame loaded /property.bin", Game.call(Game.type("DataCache"), "getGroup", 1));
		assertNotNull("initGame loaded the system sheets", Game.call(Game.type("DataCache"), "getImage", "system_11"));
		Game.waitFor("title (state 0, argument 1)", () -> Game.stage() == 0 && Game.argument() == 1);
	}
}
