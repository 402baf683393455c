# The agent profile the example starts the stand-in agent with (system property introscope.agent.profile).
introscope.agent.hystrix.application.name=shop-profile
introscope.agent.hystrix.command.clamp=1000
introscope.agent.hystrix.correlation.enabled=true
