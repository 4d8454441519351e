placeholder: the engine's GS shaders are not shipped
