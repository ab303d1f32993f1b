# Bound by the core and sydavel tests.
class CtShape extends Object {
   sides = 0;
   describe = new core.RecordingOp("shape");
   instantiate = new core.RecordingOp();
}
class CtSquare extends CtShape {
   sides = 4;
}
ctSquare = new CtSquare("made");
ctAlias = alias(ctSquare);
ctRule = new core.RecordingOp("rule");
ctBroken = new core.ExceptionElem("broken");
ctSem = new core.SemaphoreElem();
ctStore = persistent({ count: 1 });
ctXml = { s: "a<b", i: 7, n: 1.5, b: true, z: null, l: [1, 2], shape: new CtShape() };
